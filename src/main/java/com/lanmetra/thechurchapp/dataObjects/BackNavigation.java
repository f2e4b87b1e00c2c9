package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

/**
 * Where "back" leads from a screen opened by a link: home, then the last of these actions.
 */
public class BackNavigation {
    @Expose public List<CommonHandler> actions;

    public NavigationHandler getLastNavigationHandler() {
        // With no actions there is no back target.
        if (actions == null) return null;
        // The list is searched from the end, so the last navigation handler wins.
        for (int i = actions.size() - 1; i >= 0; i--) {
            if (actions.get(i) instanceof NavigationHandler) return (NavigationHandler) actions.get(i);
        }
        return null;
    }
}
