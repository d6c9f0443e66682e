package app.services.android.base.model.data;

/** The kind of item a list holds; StringUtils names it in position checks. */
public enum ItemType {
}
