package com.apptimize;

import java.util.List;

public interface ObjectListSource {
    List<ListItem> getPrimary();
    List<ListItem> getSecondary();
}
