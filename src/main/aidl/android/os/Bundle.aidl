// Declares the SDK's Bundle as a parcelable for aidl (the SDK's framework.aidl is not installed).
package android.os;

parcelable Bundle;
