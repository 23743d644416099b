/*
 * Initializes S, AutoUpdate and Trial, in that order, when the process starts.
 */
package fr.ixtedor.collections;

import android.app.Application;

public class App extends Application {
  @Override public void onCreate() {
    super.onCreate();
    S.init(this);
    AutoUpdate.init(this);
    Trial.init(this);
  }

}
