package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

/**
 * A navigation handler whose screen is a React Native component (see ReactNativeHandlerFragment).
 * It gives the component its props, and may carry a module command for the component to run
 * (for example a chat notification to open).
 */
public abstract class ReactNativeHandler extends NavigationHandler {
    private HashMap<String, String> moduleCommand;

    public HashMap<String, String> getModuleCommand() {
        return moduleCommand;
    }

    public void setModuleCommand(HashMap<String, String> moduleCommand) {
        this.moduleCommand = moduleCommand;
    }

    /**
     * The component's props: the feed URL as "url" and, when one is set, the module command as
     * the "moduleCommand" bundle. Subclasses add their own.
     */
    public Bundle getProps() {
        Bundle props = new Bundle();
        // The feed URL may be null, and the prop is then null.
        props.putString("url", getFeedSource());
        // The command is copied into a new Bundle on each call, so later map changes don't reach
        // props already handed out.
        if (moduleCommand != null) {
            Bundle command = new Bundle();
            for (Map.Entry<String, String> entry : moduleCommand.entrySet()) {
                command.putString(entry.getKey(), entry.getValue());
            }
            props.putBundle("moduleCommand", command);
        }
        return props;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written after the superclass fields. A null map is written and read back as null.
        out.writeSerializable(moduleCommand);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        moduleCommand = (HashMap<String, String>) in.readSerializable();
    }
}
