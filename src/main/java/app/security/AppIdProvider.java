package app.security;

/** Where the uploaders get the PubSub credentials from. */
public abstract class AppIdProvider {
    public static final ConfigHolder instance = new ConfigHolder();
}
