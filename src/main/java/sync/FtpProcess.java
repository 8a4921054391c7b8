/*
 * Fetches the text of one named file from the /public_html/ips folder on an FTP server, using the
 * address and login given to the constructor. Each getIp call opens a new connection, logs in,
 * scans the listing for an exact name match, reads that file and disconnects; any failure yields
 * an empty string.
 */
package sync;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import utils.Functions;

public class FtpProcess {
	private FTPClient ftp;
	private String FTP_Address;
	public String FTP_User;
	public String FTP_Password;
	
    public FtpProcess(String Addr, String User, String Pass) {
		this.FTP_Address = Addr;
		this.FTP_User = User;
		this.FTP_Password = Pass;	
	}
    
    public String getIp(String fileName) {
		String ip="";
		InputStream entityData = null;
		try {
			ftp = new FTPClient();
			ftp.connect(FTP_Address);
			ftp.enterLocalPassiveMode(); 
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			if (ftp.login(FTP_User, FTP_Password)) {
				FTPFile[] files = ftp.listFiles("/public_html/ips");
				for (FTPFile file : files) {
					// Only regular files are compared, so a directory with the requested name
					// never matches.
					if(file.getType() == FTPFile.FILE_TYPE){
						String __fileName = file.getName();
						if(__fileName.contentEquals(fileName)){
							entityData = ftp.retrieveFileStream("/public_html/ips/"+file.getName());  
							ip = Functions.convertStreamToString(entityData);	
							break;
						}
					}
				}				
			}			
		} catch (Exception ex) {
			ip = "";
		} finally {
			try {
				if (ftp != null) {
					ftp.disconnect();
				} 
				if (entityData != null) {
					entityData.close();
				}
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
		return ip;
    }

}
