// Stand-in for the Skobbler map SDK (not served): an installed offline map package.
package com.skobbler.ngx.packages;

public class SKPackage {
    private final String name;

    SKPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
