// Stand-in of the platform's data entity base class: a plain replacement so the plug-ins can run.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
