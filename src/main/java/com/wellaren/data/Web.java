package com.wellaren.data;

public final class Web {
    private final String type;
    private final String data;

    public Web(String type, String data) {
        this.type = type;
        this.data = data;
    }

    /** "Link" when the data is a URL; any other type holds inline HTML. */
    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
