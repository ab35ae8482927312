// Stand-in for the maker's statistics SDK log configuration (the app sets nothing on it).
package com.iflytek.statssdk.interfaces;

public interface ILogConfiguration {
}
