package com.evdero.common.dto;

// Stand-in for the host application's API: a script of an editor tab (no plug-in reads its members).

public class Script {
}
