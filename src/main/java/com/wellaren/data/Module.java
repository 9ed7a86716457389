package com.wellaren.data;

public final class Module {
    private final long id;
    private final String guid;
    private final String name;
    private final String type;

    public Module(long id, String guid, String name, String type) {
        this.id = id;
        this.guid = guid;
        this.name = name;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    /** "Web" or "Forum". */
    public String getType() {
        return type;
    }
}
