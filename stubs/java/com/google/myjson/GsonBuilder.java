// Stand-in for the repackaged Gson's GsonBuilder: builds a default Gson.
package com.google.myjson;

public final class GsonBuilder {
    public Gson create() {
        return new Gson();
    }
}
