package com.norvavik.acs_teacher;

/**
 * Resource ID constants for the ACS Teacher application.
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_acs_teacher = 0x7f070057;
        public static int ic_classcast_logo = 0x7f07005e;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0d0005;
    }

    public static final class xml {
        private xml() {
        }

        public static int acs_teacher_file_paths = 0x7f0f0000;
    }
}
