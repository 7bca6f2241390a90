package cn.jpush.android.cache;

/**
 * Stand-in for JPush's preference key: a name and the value to store under it.
 */
public class Key {
    final String name;
    String value;

    private Key(String name) {
        this.name = name;
    }

    public static Key ThirdPush_ClearFlag() {
        return new Key("ThirdPush_ClearFlag");
    }

    public Key set(String value) {
        this.value = value;
        return this;
    }
}
