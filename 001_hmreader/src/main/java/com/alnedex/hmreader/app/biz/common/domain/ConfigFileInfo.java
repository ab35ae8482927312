/*
 * Plain serializable holder for one config file the server offers: its numeric type, its version
 * string and its download url.
 */
package com.alnedex.hmreader.app.biz.common.domain;

import java.io.Serializable;

/**
 * A configuration file the server offers (e.g. type 1: the web-site rules for web books).
 */
public class ConfigFileInfo implements Serializable {
    public int type;
    public String version;
    public String url;
}
