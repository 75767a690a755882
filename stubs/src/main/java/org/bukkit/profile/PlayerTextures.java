// Stand-in for the Bukkit server API (not the real server): a profile's skin address.
package org.bukkit.profile;

import java.net.URL;

public final class PlayerTextures {
    private URL skin;

    public URL getSkin() {
        return skin;
    }

    public void setSkin(URL skin) {
        this.skin = skin;
    }
}
