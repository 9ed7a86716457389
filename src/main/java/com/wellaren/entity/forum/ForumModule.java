package com.wellaren.entity.forum;

/** A forum module of the app data, with what has been loaded from its server. */
public final class ForumModule {
    public final long id;
    /** The forum server's base URL. */
    public final String url;
    private final boolean guestSearchEnabled;
    private final boolean messageEnabled;
    private final boolean conversationEnabled;
    private final boolean peopleHidden;

    public Config config;
    public User user;
    public ForumStatistics statistics;

    public ForumModule(long id, String url, boolean guestSearchEnabled, boolean messageEnabled,
            boolean conversationEnabled, boolean peopleHidden) {
        this.id = id;
        this.url = url;
        this.guestSearchEnabled = guestSearchEnabled;
        this.messageEnabled = messageEnabled;
        this.conversationEnabled = conversationEnabled;
        this.peopleHidden = peopleHidden;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        return guestSearchEnabled;
    }

    public boolean isMessageEnabled() {
        return messageEnabled;
    }

    public boolean isConversationEnabled() {
        return conversationEnabled;
    }

    public boolean isPeopleHidden() {
        return peopleHidden;
    }

    /** The server's flags, "1" or "0". */
    public static final class Config {
        public String signUpEnabled;
        public String guestPeopleEnabled;
    }

    public static final class User {
        public long userId;
        public String userName;
        public String avatarUrl;
    }
}
