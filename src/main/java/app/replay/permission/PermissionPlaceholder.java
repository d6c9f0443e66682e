package app.replay.permission;

public class PermissionPlaceholder {
}
