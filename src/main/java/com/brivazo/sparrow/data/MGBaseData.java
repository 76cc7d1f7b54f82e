package com.brivazo.sparrow.data;

/**
 * Every API answer carries its status.
 */
public class MGBaseData {

    public Status status;

    public static class Status {
        public int code;
        public String msg;
    }
}
