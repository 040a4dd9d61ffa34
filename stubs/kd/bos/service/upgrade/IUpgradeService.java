// Stand-in for the host platform: a service that the platform calls after an upgrade's SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String version, String phase, String key, String sqlFileName);
}
