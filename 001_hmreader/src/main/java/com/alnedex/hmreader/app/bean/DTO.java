/*
 * Result holder for a load: errorType 0 means success, and callers check success() before reading
 * data.
 */
package com.alnedex.hmreader.app.bean;

/**
 * The result of a load: the data, or an error type when it failed (0 success, 1 server failure,
 * 2 network error, other values as the loader defines), plus an optional tag.
 */
public class DTO<T> {

    public int errorType;
    public T data;
    public Object tag;

    public DTO() {
    }

    public DTO(int errorType) {
        this.errorType = errorType;
    }

    /**
     * Only 0 counts as success; a new DTO() also has errorType 0, so it reports success with null
     * data.
     */
    public boolean success() {
        return errorType == 0;
    }

    public static <T> DTO<T> success(T data) {
        DTO<T> dto = new DTO<>(0);
        dto.data = data;
        return dto;
    }

    @Override
    public String toString() {
        return "DTO{errorType=" + errorType + ", data=" + data + "}";
    }
}
