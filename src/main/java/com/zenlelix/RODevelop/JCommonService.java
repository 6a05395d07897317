/*
 * Subclasses the JPush common service in this package, adding no behaviour.
 */
package com.zenlelix.RODevelop;

public class JCommonService extends cn.jpush.android.service.JCommonService {}
