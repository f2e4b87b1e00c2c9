// Stand-in for react-native-file-viewer's RNFileViewerPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.vinzscam.reactnativefileviewer;

import com.facebook.react.ReactPackage;

public class RNFileViewerPackage implements ReactPackage {
}
