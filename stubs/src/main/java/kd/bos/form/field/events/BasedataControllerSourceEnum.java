// Stand-in of the platform's origin of a base data lookup.
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    F7, FUZZY, IMPORT, OPENAPI
}
