/*
 * Data-free action telling the download presenter and countdown to release their resources.
 */
package ad.apkdownload;

public class ReleaseAction extends AdEvent {

  public ReleaseAction() {
  }
}
