package android.hardware;

parcelable HardwareBuffer;
