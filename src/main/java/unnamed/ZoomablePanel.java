package unnamed;

import javax.swing.JPanel;

/**
 * Zoom operations do nothing here; subclasses override them.
 */
public class ZoomablePanel extends JPanel {
    public ZoomablePanel() {
        canZoom = false;
        canZoomToFit = false;
    }

    public boolean canZoom;
    public boolean canZoomToFit;

    /**
     * Fires "canZoom"; as with any boolean firePropertyChange, nothing fires if the value is
     * unchanged.
     */
    public final void setCanZoom(boolean aFlag) {
        boolean old = canZoom;
        canZoom = aFlag;
        this.firePropertyChange("canZoom", old, canZoom);
    }

    public final void setCanZoomToFit(boolean aFlag) {
        boolean old = canZoomToFit;
        canZoomToFit = aFlag;
        this.firePropertyChange("canZoomToFit", old, canZoomToFit);
    }

    public void setZoom(double zoom) {

    }
/**
 * Zooms in; does nothing by default.
 */
    public void zoomIn() {
    }
/**
 * Zooms out; does nothing by default.
 */
    public void zoomOut() {
    }
/**
 * Zooms to fit; does nothing by default.
 */
    public void zoomToFit() {
    }

/**
 * Resets the zoom; does nothing by default.
 */
    public void zoomReset() {
    }

/**
 * Restores the original zoom; does nothing by default.
 */
    public void zoomOriginal() {
    }

/**
 * Called when this panel becomes the current view; does nothing by default.
 */
    public void bind() {
    }

/**
 * Called when this panel stops being the current view; does nothing by default.
 */
    public void unbind() {
    }
}
