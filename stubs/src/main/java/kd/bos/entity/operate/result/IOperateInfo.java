// Stand-in of the platform's message of an operation (error or validation), per data row.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
