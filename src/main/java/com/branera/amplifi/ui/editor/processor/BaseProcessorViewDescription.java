/*
 * Holds the editor's changeable view of one processor. Its name id, model and on state can be
 * changed in place. Whether it shows in the UI, and whether it started out after the amp, are
 * fixed at construction. Subclasses supply the sort weight that orders processors in the chain,
 * and the type is always derived from the current model rather than stored.
 */
package com.branera.amplifi.ui.editor.processor;

/**
 * What the editor shows for one processor of the preset: its name id ("amp", "fx1", ...), its
 * model, whether it is on, and whether it gets a block in the flow. The name id of an fx block
 * changes when the fx blocks are reordered.
 */
public abstract class BaseProcessorViewDescription {

    protected String processorNameId;
    /**
     * Whether the processor sat after the amp when the preset was read; subclasses weigh post
     * processors later in the chain.
     */
    protected boolean wasInitiallyPost;
    private boolean enabled;
    private final boolean displayInUI;
    private ProcessorModel processorModel;

    public BaseProcessorViewDescription(String processorName, boolean isPost, boolean enabled, boolean displayInUI,
                                        ProcessorModel processorModel) {
        this.processorNameId = processorName;
        this.wasInitiallyPost = isPost;
        this.enabled = enabled;
        this.displayInUI = displayInUI;
        this.processorModel = processorModel;
    }

    /**
     * Position of the processor in the default signal chain; lower comes first.
     */
    public abstract int getSortWeight();

    public String getProcessorNameId() {
        return processorNameId;
    }

    public void setProcessorNameId(String processorNameId) {
        // Every holder of this object sees the new id, which is how a renamed fx block is found
        // again.
        this.processorNameId = processorNameId;
    }

    public ProcessorModel getProcessorModel() {
        return processorModel;
    }

    public void setProcessorModel(ProcessorModel processorModel) {
        // Changing the model also changes what getProcessorType returns, since it reads from the
        // model.
        this.processorModel = processorModel;
    }

    /**
     * The type of the current model, or null without a model.
     */
    public ProcessorType getProcessorType() {
        return processorModel != null ? processorModel.getType() : null;
    }

    public boolean isProcessorEnabled() {
        return enabled;
    }

    public void setProcessorEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean shouldIncludeInUI() {
        return displayInUI;
    }
}
