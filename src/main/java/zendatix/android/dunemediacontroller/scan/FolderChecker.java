package zendatix.android.dunemediacontroller.scan;

import jcifs.smb.SmbException;
import jcifs.smb.NtlmPasswordAuthentication;

import zendatix.android.dunemediacontroller.connection.MediaSource;
import zendatix.android.dunemediacontroller.files.LocalFile;
import zendatix.android.dunemediacontroller.files.NetworkFile;
import zendatix.android.dunemediacontroller.helper.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class FolderChecker {

  private final MediaSource source;

  private String failedPath;
  private String errorMessage;
  private FolderStatus status;

  public enum FolderStatus {
    NONE,
    DOES_NOT_EXIST,
    DOES_NOT_EXIST_WRONG_CASE,
    DIRECTORY_DOES_NOT_EXIST,
    DIRECTORY_DOES_NOT_EXIST_WRONG_CASE,
    NO_DUNE_FOLDER_TXT,
    SHARE_DOES_NOT_EXIST,
    SHARE_DOES_NOT_EXIST_WRONG_CASE,
    SERVER_DOES_NOT_EXIST,
    SERVER_DOES_NOT_EXIST_WRONG_CASE,
    FILE_NOT_READABLE,
    ERROR_STRING
  }

  public FolderChecker(MediaSource source) {
    this.source = source;
  }

  public FolderStatus checkStatus() {
    FolderStatus ret = FolderStatus.NONE;

    switch (source.getSourceType()) {
      case LOCAL:
        LocalFile folderDir = new LocalFile(source.getPath());
        if (!folderDir.isDirectory()) {
          ret = FolderStatus.DIRECTORY_DOES_NOT_EXIST;
          failedPath = source.getPath();
        } else {
          // Either marker file is accepted here, while the network branch looks only for
          // dune_folder.txt.
          if (!(new LocalFile(folderDir, "dune_folder.txt").exists()
              || new LocalFile(folderDir, "4ths_folder.txt").exists())) {
            ret = FolderStatus.NO_DUNE_FOLDER_TXT;
            failedPath = source.getPath();
          }
        }

        break;
      case NETWORK:
        NtlmPasswordAuthentication credentials = source.getAuthentication();
        StringBuilder url = new StringBuilder(100);
        try {
          if (!Utils.isEmpty(source.getHost())) {
            url.append("smb://");
            String host = source.getHost();
            url.append(host).append("/");
            // No name is passed, so the server is only tested for existence, not for letter case.
            checkEntry(credentials != null ? new NetworkFile(url.toString(), credentials) : new NetworkFile(url.toString()), null);
            if (status == FolderStatus.DOES_NOT_EXIST) {
              ret = FolderStatus.SERVER_DOES_NOT_EXIST;
              failedPath = host;
            } else if (status == FolderStatus.DOES_NOT_EXIST_WRONG_CASE) {
              ret = FolderStatus.SERVER_DOES_NOT_EXIST_WRONG_CASE;
              failedPath = host;
            } else if (status != FolderStatus.NONE) {
              ret = status;
              failedPath = host;
            }
          }

          // Runs only if the host stage passed; a failure there keeps ret set and skips every
          // later stage.
          if (ret == FolderStatus.NONE && !Utils.isEmpty(source.getShare())) {
            String share = source.getShare();
            url.append(share).append("/");
            checkEntry(credentials != null ? new NetworkFile(url.toString(), credentials) : new NetworkFile(url.toString()), share);
            if (status == FolderStatus.DOES_NOT_EXIST) {
              ret = FolderStatus.SHARE_DOES_NOT_EXIST;
              failedPath = share;
            } else if (status == FolderStatus.DOES_NOT_EXIST_WRONG_CASE) {
              ret = FolderStatus.SHARE_DOES_NOT_EXIST_WRONG_CASE;
              failedPath = share;
            } else if (status != FolderStatus.NONE) {
              ret = status;
              failedPath = share;
            }
          }

          if (ret == FolderStatus.NONE && !Utils.isEmpty(source.getPath())) {
            String[] parts = source.getPath().split("/");
            boolean doBreak = false;
            // doBreak ends the loop at the first segment that fails, so failedPath names that
            // segment.
            for (int i = 0; !doBreak && i < parts.length; i++) {
              String part = parts[i];
              url.append(part).append("/");
              checkEntry(credentials != null ? new NetworkFile(url.toString(), credentials) : new NetworkFile(url.toString()), part);
              if (status == FolderStatus.DOES_NOT_EXIST) {
                ret = FolderStatus.DIRECTORY_DOES_NOT_EXIST;
                failedPath = part;
                doBreak = true;
              } else if (status == FolderStatus.DOES_NOT_EXIST_WRONG_CASE) {
                ret = FolderStatus.DIRECTORY_DOES_NOT_EXIST_WRONG_CASE;
                failedPath = part;
                doBreak = true;
              } else if (status != FolderStatus.NONE) {
                ret = status;
                failedPath = part;
                doBreak = true;
              }
            }
          }

          if (ret == FolderStatus.NONE) {
            url.append("dune_folder.txt");

            NetworkFile file = credentials != null ?
                new NetworkFile(url.toString(), credentials) :
                new NetworkFile(url.toString()) ;

            // No name is passed, so only existence is checked; a missing file maps to
            // NO_DUNE_FOLDER_TXT with the configured path as failedPath.
            checkEntry(file, null);
            if (status == FolderStatus.DOES_NOT_EXIST) {
              ret = FolderStatus.NO_DUNE_FOLDER_TXT;
              failedPath = source.getPath();
            } else if (status != FolderStatus.NONE) {
              ret = status;
              failedPath = source.getPath();
            } else {

              try {
                // The bytes are read once and then discarded: the read only proves the file can be
                // opened and read, and an IOException becomes FILE_NOT_READABLE.
                byte[] bytes = new byte[(int)file.length()];
                InputStream in = file.getInputStream();
                try {
                  in.read(bytes);
                } finally {
                  in.close();
                }
              } catch (IOException e) {
                ret = FolderStatus.FILE_NOT_READABLE;
                failedPath = "dune_folder.txt";
                errorMessage = e.getMessage();
              }
            }
          }

        } catch (MalformedURLException e) {
          // Any NetworkFile built from a malformed URL lands here, and failedPath shows the URL as
          // far as it was built.
          ret = FolderStatus.ERROR_STRING;
          failedPath = url.toString();
          errorMessage = e.getMessage();
        }
        break;
      default:
        break;
    }

    return ret;
  }

  // Checks that the entry exists and, when a name is given, that it is listed with exactly that case
  private void checkEntry(NetworkFile file, String name) {
    // Resets the shared results before each probe so an earlier step's outcome cannot carry over;
    // checkStatus sets failedPath itself after the call.
    errorMessage = "";
    failedPath = "";
    status = FolderStatus.NONE;
    try {
      if (!file.exists()) {
        status = FolderStatus.DOES_NOT_EXIST;
      } else if (!Utils.isEmpty(name)) {
        try {
          // Lists the parent with the same principal and requires an exact, case-sensitive match
          // among its entries; an error while listing is ignored and leaves status NONE.
          NetworkFile parent = new NetworkFile(file.getParent(), (NtlmPasswordAuthentication) file.getPrincipal());
          String[] names = parent.list();
          boolean match = false;
          for (int i = 0; !match && i < names.length; i++) {
            match = name.equals(names[i]);
          }
          if (!match) {
            status = FolderStatus.DOES_NOT_EXIST_WRONG_CASE;
          }
        } catch (SmbException e) {
        } catch (MalformedURLException e) {
        }
      }
    } catch (SmbException e) {
      // An error from exists() itself becomes ERROR_STRING carrying the exception's message.
      failedPath = file.getName();
      errorMessage = e.getMessage();
      status = FolderStatus.ERROR_STRING;
    }
  }

  public String getFailedPath() {
    return failedPath;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
