// Stand-in for the Skobbler map SDK (not served): told when the library has been initialised.
package com.skobbler.ngx;

public interface SKMapsInitializationListener {
    void onLibraryInitialized(boolean successful);
}
