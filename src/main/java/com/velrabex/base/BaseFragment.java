/*
 * Empty Fragment subclass for the app's fragments to inherit from.
 */
package com.velrabex.base;

import android.support.v4.app.Fragment;

public class BaseFragment  extends Fragment{

}
