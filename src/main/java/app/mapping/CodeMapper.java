package app.mapping;

public final class CodeMapper {

    /** 2 gives 1, 3 gives 2, 4 gives 3 and any other code 0. */
    public static int map(int code) {
        switch (code) {
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                return 0;
        }
    }
}
