// Stand-in for the maker's device-binding SDK: the push platforms.
package com.iflytek.dripdevicebinding.request;

public enum PlatFormID {
    UMENG_PUSH
}
