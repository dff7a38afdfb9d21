package com.evdero.common.dto;

// Stand-in for the host application's API: the common type of a table and a view.

public abstract class DbTableOrView {
}
