// Stand-in for React Native's ViewManager, which can't run on the JVM; this app has none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
