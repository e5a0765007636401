package app.util;

public final class FileNameUtil {

    /** The recorder state's name: 1 IDLE, 2 RECORDING, 3 PAUSE, 4 STOP, 5 FINISH. */
    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "IDLE";
            case 2:
                return "RECORDING";
            case 3:
                return "PAUSE";
            case 4:
                return "STOP";
            case 5:
                return "FINISH";
            default:
                return null;
        }
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
