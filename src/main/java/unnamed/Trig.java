/*
 * Fixed-point trigonometry in whole degrees, with results scaled by 1024. Values come from a
 * 91-entry table, indexed 0 to 90, that is mirrored into the other quadrants. sin and cos need
 * angles already in 0 to 359, which normalize produces. tan and csc divide by sin, and atan2 scans
 * a 90-entry second table to turn a direction back into degrees.
 */
package unnamed;

public class Trig {
    private static int[] cosTable = new int[] { 
        1024, 1024, 1023, 1023,
        1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994, 989,
        984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912,
        904, 896, 887, 878, 868, 859, 849, 839, 828, 818, 807, 796,
        784, 773, 761, 749, 737, 724, 711, 698, 685, 672, 658, 644,
        630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465,
        449, 433, 416, 400, 384, 367, 350, 333, 316, 299, 282, 265,
        248, 230, 213, 195, 178, 160, 143, 125, 107, 89, 71, 54,
        36, 18, 0
    };

    private static int[] tanTable = new int[] {
        0, 18, 36, 54,
        72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294,
        313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544,
        568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859,
        890, 922, 955, 989, 1024, 1060, 1098, 1137, 1178, 1220, 1265,
        1311, 1359, 1409, 1462, 1518, 1577, 1639, 1704, 1774, 1847,
        1926, 2010, 2100, 2196, 2300, 2412, 2534, 2668, 2813, 2974,
        3152, 3349, 3571, 3822, 4107, 4435, 4818, 5268, 5807,
        6465, 7286, 8340, 9743, 11704, 14644, 19539, 29324,
        58665
    };

    /**
     * Brings any int into 0 to 359: -30 becomes -30 + 360 = 330, and -360 becomes 0.
     */
    public static int normalize(int angle) {
        if (angle < 0) {
            angle %= 360;
            angle += 360;
        }
        return angle % 360;
    }

    /**
     * sin(200) reads -cosTable[20]. Angles of 360 or more fall past every case and return 0, and a
     * negative angle would index below the table, so callers normalize first.
     */
    public static int sin(int angle) {
        switch (angle / 90) {
        case 0:
            return cosTable[angle];
        case 1:
            return -cosTable[180 - angle];
        case 2:
            return -cosTable[angle - 180];
        case 3:
            return cosTable[360 - angle];
        }
        return 0;
    }

    /**
     * Same range and scale as sin; cos(0) reads cosTable[90], which is 0.
     */
    public static int cos(int angle) {
        // Quadrant 1 reads the table forward from index 0 and quadrant 2 backward from 90, so
        // cos(100) reads cosTable[10].
        switch (angle / 90) {
        case 0:
            return cosTable[90 - angle];
        case 1:
            return cosTable[angle - 90];
        case 2:
            return - cosTable[270 - angle];
        case 3:
            return -cosTable[angle - 270];
        }
        return 0;
    }

    /**
     * Returns cos/sin scaled by 1024, so divides by zero at 90 and 270 degrees.
     */
    public static int tan(int angle) {
        int sina = sin(angle);
        int cosa = cos(angle);
        return (cosa << 10) / sina;
    }

    /**
     * Returns 1024*1024/sin, i.e. 1/sin scaled by 1024; divides by zero at 90 and 270 degrees.
     */
    public static int csc(int angle) {
        int sina = sin(angle);
        return 1048576 / sina;
    }

    /**
     * An x of 0 is handled first to avoid dividing by zero. Otherwise |y / x| scaled by 1024 is
     * compared against tanTable, and the first entry not below it gives the angle, or 90 if none
     * does by index 89. For example, x = y = 1024 gives 1024, first reached at index 45.
     */
    public static int atan2(int x, int y) {
        if (x == 0)
            return (y >= 0) ? 90 : 270;
        int z = (y << 10) / x;
        z = Math.abs(z);
        int angle = 0;
        for (int i = 0; i < 90; i++) {
            if (z <= tanTable[i]) {
                angle = i;
                break;
            }
            if (i >= 89) {
                angle = 90;
                break;
            }
        }
        // Signs choose the quadrant: y >= 0 with x < 0 gives 180 - angle, y < 0 with x > 0 gives
        // 360 - angle, and both negative give 180 + angle.
        if (y >= 0)
            if (x > 0)
                return angle;
            else
                return 180 - angle;
        if (x > 0)
            return 360 - angle;
        else
            return 180 + angle;
    }

}
