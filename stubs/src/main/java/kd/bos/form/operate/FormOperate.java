// Stand-in for the platform (kd.bos): an operation invoked on a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateType) {
        super(operateKey, operateType);
    }
}
