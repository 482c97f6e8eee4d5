public final class Tuning {

    // Hit points of a kind 14 actor.
    public static final int kind14Hp = 3000;
}
