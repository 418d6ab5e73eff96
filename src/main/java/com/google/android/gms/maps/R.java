package com.google.android.gms.maps;

public final class R {
  private R() {}

  public static final class attr {
    public static final int ambientEnabled = 0x7f040031;
    public static final int cameraBearing = 0x7f04007e;
    public static final int cameraMaxZoomPreference = 0x7f04007f;
    public static final int cameraMinZoomPreference = 0x7f040080;
    public static final int cameraTargetLat = 0x7f040081;
    public static final int cameraTargetLng = 0x7f040082;
    public static final int cameraTilt = 0x7f040083;
    public static final int cameraZoom = 0x7f040084;
    public static final int latLngBoundsNorthEastLatitude = 0x7f0401e9;
    public static final int latLngBoundsNorthEastLongitude = 0x7f0401ea;
    public static final int latLngBoundsSouthWestLatitude = 0x7f0401eb;
    public static final int latLngBoundsSouthWestLongitude = 0x7f0401ec;
    public static final int liteMode = 0x7f040243;
    public static final int mapType = 0x7f040246;
    public static final int uiCompass = 0x7f0403bc;
    public static final int uiMapToolbar = 0x7f0403bd;
    public static final int uiRotateGestures = 0x7f0403be;
    public static final int uiScrollGestures = 0x7f0403bf;
    public static final int uiScrollGesturesDuringRotateOrZoom = 0x7f0403c0;
    public static final int uiTiltGestures = 0x7f0403c1;
    public static final int uiZoomControls = 0x7f0403c2;
    public static final int uiZoomGestures = 0x7f0403c3;
    public static final int useViewLifecycle = 0x7f0403c8;
    public static final int zOrderOnTop = 0x7f0403e2;

    private attr() {}
  }

  public static final class id {
    public static final int hybrid = 0x7f0a00e5;
    public static final int none = 0x7f0a0153;
    public static final int normal = 0x7f0a0154;
    public static final int satellite = 0x7f0a0191;
    public static final int terrain = 0x7f0a01e6;

    private id() {}
  }

  public static final class styleable {
    public static final int[] MapAttrs =
        new int[] {
          0x7f040031, 0x7f04007e, 0x7f04007f, 0x7f040080, 0x7f040081, 0x7f040082, 0x7f040083,
          0x7f040084, 0x7f0401e9, 0x7f0401ea, 0x7f0401eb, 0x7f0401ec, 0x7f040243, 0x7f040246,
          0x7f0403bc, 0x7f0403bd, 0x7f0403be, 0x7f0403bf, 0x7f0403c0, 0x7f0403c1, 0x7f0403c2,
          0x7f0403c3, 0x7f0403c8, 0x7f0403e2
        };

    public static final int MapAttrs_ambientEnabled = 0;

    public static final int MapAttrs_cameraBearing = 1;

    public static final int MapAttrs_cameraMaxZoomPreference = 2;

    public static final int MapAttrs_cameraMinZoomPreference = 3;

    public static final int MapAttrs_cameraTargetLat = 4;

    public static final int MapAttrs_cameraTargetLng = 5;

    public static final int MapAttrs_cameraTilt = 6;

    public static final int MapAttrs_cameraZoom = 7;

    public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;

    public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;

    public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;

    public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;

    public static final int MapAttrs_liteMode = 12;

    public static final int MapAttrs_mapType = 13;

    public static final int MapAttrs_uiCompass = 14;

    public static final int MapAttrs_uiMapToolbar = 15;

    public static final int MapAttrs_uiRotateGestures = 16;

    public static final int MapAttrs_uiScrollGestures = 17;

    public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;

    public static final int MapAttrs_uiTiltGestures = 19;

    public static final int MapAttrs_uiZoomControls = 20;

    public static final int MapAttrs_uiZoomGestures = 21;

    public static final int MapAttrs_useViewLifecycle = 22;

    public static final int MapAttrs_zOrderOnTop = 23;

    private styleable() {}
  }
}
