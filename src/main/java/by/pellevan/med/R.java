package by.pellevan.med;

public final class R {
    private R() {
    }

    /**
     * Boolean resources.
     */
    public static final class bool {
        /**
         * isTablet resource identifier.
         */
        public static final int isTablet = 0x7f050005;

        private bool() {
        }
    }
}
