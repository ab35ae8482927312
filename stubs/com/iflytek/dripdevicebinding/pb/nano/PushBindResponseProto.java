// Stand-in for the maker's device-binding SDK: the binding's answer.
package com.iflytek.dripdevicebinding.pb.nano;

public class PushBindResponseProto {
    public static class PushBindResponse {
        public String retCode;
        public String retDesc;
    }
}
