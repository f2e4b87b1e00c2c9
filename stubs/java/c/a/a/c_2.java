// Stand-in for a React Native package that the app names only by its obfuscated name c.a.a.c_2 (its real name is unknown): React Native can't run here and its native code isn't either, so it gives no modules.
package c.a.a;

import com.facebook.react.ReactPackage;

public class c_2 implements ReactPackage {
}
