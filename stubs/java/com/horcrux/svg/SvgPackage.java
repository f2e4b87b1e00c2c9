// Stand-in for react-native-svg's SvgPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

public class SvgPackage implements ReactPackage {
}
