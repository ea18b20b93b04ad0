// Stand-in for the Smart AdServer display SDK (not served by Maven Central): it loads nothing.
package com.smartadserver.android.library.model;

public class SASAdElement {
}
