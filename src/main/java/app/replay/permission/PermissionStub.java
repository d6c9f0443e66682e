package app.replay.permission;

public class PermissionStub {
}
