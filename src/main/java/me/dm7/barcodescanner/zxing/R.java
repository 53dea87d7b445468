package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int borderAlpha = 2130903140;
        public static final int borderColor = 2130903141;
        public static final int borderLength = 2130903142;
        public static final int borderWidth = 2130903143;
        public static final int cornerRadius = 2130903314;
        public static final int finderOffset = 2130903446;
        public static final int laserColor = 2130903570;
        public static final int laserEnabled = 2130903571;
        public static final int maskColor = 2130903668;
        public static final int roundedCorner = 2130903859;
        public static final int shouldScaleToFill = 2130903878;
        public static final int squaredFinder = 2130903963;

        private attr() {
        }
    }

    public static final class color {
        public static final int viewfinder_border = 2131034394;
        public static final int viewfinder_laser = 2131034395;
        public static final int viewfinder_mask = 2131034396;

        private color() {
        }
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131296285;
        public static final int viewfinder_border_width = 2131296286;

        private integer() {
        }
    }

    public static final class styleable {
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;
        public static final int[] BarcodeScannerView = new int[]{2130903140, 2130903141, 2130903142, 2130903143, 2130903314, 2130903446, 2130903570, 2130903571, 2130903668, 2130903859, 2130903878, 2130903963};

        private styleable() {
        }
    }
}
