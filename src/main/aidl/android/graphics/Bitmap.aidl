// Declares the SDK's Bitmap as a parcelable for aidl (the SDK's framework.aidl is not installed).
package android.graphics;

parcelable Bitmap;
