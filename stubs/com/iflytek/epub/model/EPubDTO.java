// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.model;

public class EPubDTO<T> {

    public int code;
    public T data;

    public static <T> EPubDTO<T> success(T data) {
        EPubDTO<T> dto = new EPubDTO<>();
        dto.data = data;
        return dto;
    }

    public static <T> EPubDTO<T> error(int code) {
        EPubDTO<T> dto = new EPubDTO<>();
        dto.code = code == 0 ? -1 : code;
        return dto;
    }

    public boolean success() {
        return code == 0;
    }
}
