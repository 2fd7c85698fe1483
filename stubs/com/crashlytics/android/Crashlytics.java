// Stand-in for the crash-report service's kit: it reports nothing.
package com.crashlytics.android;

/**
 * Empty here, unlike the real kit, which has reporting methods.
 */
public class Crashlytics
{
}
