// Stand-in for the host platform: an upgrade service's result.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
