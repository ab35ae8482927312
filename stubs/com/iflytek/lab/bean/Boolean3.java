// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.bean;

/** A three-valued answer: yes, no, or not known. */
public enum Boolean3 {
    TRUE, FALSE, UNKNOWN
}
