// Stand-in for the platform (kd.bos): a control of a form: its key, view and model. bindData() is called when the
// form binds its data and when updateView names the control.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.mvc.Launcher;

public class Control {
    private String key;
    private IFormView view;
    private IDataModel model;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void bindData() {
    }

    /** Whether a user's action on this control reaches the plug-ins: not on a view refused in preOpenForm (Launcher.isActive). */
    protected boolean isActive() {
        return !(view instanceof Launcher) || ((Launcher) view).isActive();
    }
}
