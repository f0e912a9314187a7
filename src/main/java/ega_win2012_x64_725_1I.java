/*
 * Upgrade hooks for an agent install directory whose path ends in a separator. filePreProcessing
 * renames eg_agent.jar by adding .old before the new jar is put in place. filePostProcessing then
 * builds lib/eg_agent.jar from entries kept from the old jar plus the rest of the new one, so it
 * needs the pre step to have run first for lib/eg_agent.jar. postInstallProcessing checks a
 * JRE_new directory with java -version and runs bin/JreUpgrade.bat when the new JRE has the same
 * architecture as the current one; otherwise it removes JRE_new and the script. It then deletes
 * this helper's class file. Progress and errors are appended to agent/logs/autoupgrade.log.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

 public class ega_win2012_x64_725_1I implements UpgradeHelper {

     private String egInstallDir = null;
     private String egAgentAutoUpgradeOut = null;
     public static final String fileSeparator = System.getProperty("file.separator");
 
     public ega_win2012_x64_725_1I(String egInstallDir) {
         this.egInstallDir = egInstallDir;
         // Built by plain concatenation, so egInstallDir must end in a separator; 'D:\inst\' gives
         // 'D:\inst\agent\logs\autoupgrade.log'.
         this.egAgentAutoUpgradeOut = this.egInstallDir + "agent" + fileSeparator + "logs" +  fileSeparator + "autoupgrade.log";
     }
 
     public void preInstallProcessing() {
         return;
     }
 
     public void filePreProcessing( String file ) {
         // Only the file name is compared, so an eg_agent.jar at any relative path triggers the
         // rename. updateEgAgentJar, however, reads only lib/eg_agent.jar.old.
         File aFile = new File(egInstallDir + file);
         String filename = aFile.getName();
         if (filename.equals("eg_agent.jar")) {
             // rename the old file
             backupTheFile(file);
         }
     }
 
     public void filePostProcessing( String file ) {
         File aFile = new File(egInstallDir + file);
         String filename = aFile.getName();
         if (filename.equals("eg_agent.jar")) {
             updateEgAgentJar();
         }
     }
 
     private void backupTheFile( String file ) {
         File aFile = new File(egInstallDir + file);
         // The backup keeps the full name and adds .old, so lib/eg_agent.jar becomes
         // lib/eg_agent.jar.old, the name that updateEgAgentJar looks for.
         File bFile = new File(egInstallDir + file + ".old");
 
         // Rename the file
         boolean retVal = aFile.renameTo(bFile);
         // A failed rename is only logged; no exception reaches the caller.
         if (retVal == true) {
             writeToAgentAutoUpgradeLog( "","", "Has been renamed to " + bFile.toString() );
         } else {
             writeToAgentAutoUpgradeLog( "ERROR", "ega_win2012_x64_725_1I:backupTheFile()", "Could not rename existing " + aFile );
             writeToAgentAutoUpgradeLog( "ERROR", "ega_win2012_x64_725_1I:backupTheFile()", "Please manually update the file " + aFile );
         }
     }
 
    /**
     * Opens the log in append mode on each call and closes it after one line; synchronized, so
     * calls on one instance do not interleave. The line is msgType, a space, then funcName and
     * logMsg with nothing between them, so ('', '', 'done') writes ' done'. If the file cannot be
     * opened, the message is lost apart from a short note on standard error.
     */
    private synchronized void writeToAgentAutoUpgradeLog( String msgType, String funcName, String logMsg ) {
 
        EgDateInfo     newDate    = new EgDateInfo();
        String         date       = newDate.egetDate();

        EgConfigInfo   valueObj   = new EgConfigInfo( "agent" );
        PrintWriter pw=null;
        try {
            pw = new PrintWriter(new FileWriter(this.egAgentAutoUpgradeOut, true));
        }catch(Exception ex){
            System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file ");
            return;
        }
        pw.println(msgType + " " + funcName + logMsg);
        pw.close();
 
         return;
    }
     /**
      * Builds eg_agent_tmp.jar from entries kept from the old jar plus the other entries of the new jar,
      * then renames it to eg_agent.jar. Without eg_agent.jar.old nothing changes.
      */
     private void updateEgAgentJar() {
         try {
             //The temporary jar that will become the new eg_agent.jar
             String oriEgAgentJar = egInstallDir + "lib" + fileSeparator +  "eg_agent_tmp.jar";
             // Created up front so that tmpJar names an existing file. The JarOutputStream below
             // truncates it anyway, and it stays empty when the .old jar is missing.
             File tmpJar = new File(oriEgAgentJar);
             if (!tmpJar.exists()) {
                 tmpJar.createNewFile();
             }             
             oriEgAgentJar = egInstallDir + "lib" + fileSeparator + "eg_agent.jar.old";
             File f = new File(oriEgAgentJar);
 
             if (!f.exists()) {
                 writeToAgentAutoUpgradeLog( "ERROR", "ega_win2012_x64_725_1I:addICTestsToAgentJar()", "  eg_agent.jar.old does not exist" );
                 writeToAgentAutoUpgradeLog( "ERROR", "ega_win2012_x64_725_1I:addICTestsToAgentJar()", "  eg_agent.jar.old does not exist" );
                 return;
             }
             JarInputStream jis = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator + "eg_agent.jar"));
            // Used as a set of the new jar's entry names. The loop over the old jar shrinks it to
            // the names that the new jar still has to supply.
            Hashtable allEntries=new Hashtable();
            JarEntry nextJentry=null;
            // When the manifest leads a jar, JarInputStream consumes it, and getNextJarEntry does
            // not return it, so it is neither listed here nor copied by either loop.
            while((nextJentry=jis.getNextJarEntry())!=null) {
               String name=nextJentry.getName();
               allEntries.put(name,name);
               jis.closeEntry();
             }
             jis.close();

             // Old entries are written first; a *_ex.class entry that the new jar also holds is
             // taken out of allEntries, so the new jar's copy is skipped below and the old one stands.
             JarInputStream oldjis = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator +  "eg_agent.jar.old"));
             JarOutputStream tmpJarOut = new JarOutputStream(new FileOutputStream(egInstallDir + "lib" + fileSeparator + "eg_agent_tmp.jar"));
 
             JarEntry je;
             // Example with class files: old {A, B_ex, C} and new {A, B_ex, D}. The old jar
             // supplies B_ex and C, then the new jar supplies A and D, and its own B_ex is
             // skipped.
             while ((je=oldjis.getNextJarEntry()) != null) {
                 String name=je.getName();
                 // keep old entries missing from the new jar, and all *_ex.class entries
                 if( !name.endsWith("_ex.class") &&  allEntries.get(name)!=null ) continue;
                 allEntries.remove(name);
                 // Only the name is carried over, so each entry's time and compression come from
                 // JarOutputStream defaults rather than from the source jar.
                 tmpJarOut.putNextEntry(new JarEntry(name));
                 byte buffer[] = new byte[1024];
                 int bytesRead;
                 while ( (bytesRead = oldjis.read(buffer, 0, buffer.length)) != -1) {
                     tmpJarOut.write(buffer, 0, bytesRead);
                 }
                 oldjis.closeEntry();
                 tmpJarOut.closeEntry();
             }
             oldjis.close();
             
             // Every entry of the new jar not written from the old one is copied after the kept old ones.
             JarInputStream newjis = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator + "eg_agent.jar"));
             JarEntry new_je;
             while((new_je=newjis.getNextJarEntry())!=null) {
               String name=new_je.getName();
               // Names removed above were already written from the old jar; writing them again
               // would make putNextEntry throw a duplicate-entry ZipException.
               if(allEntries.get(name)==null) continue;
               tmpJarOut.putNextEntry(new JarEntry(name));
               byte buffer[] = new byte[1024];
               int bytesRead;
               while ((bytesRead = newjis.read(buffer, 0, buffer.length)) != -1) {
                   tmpJarOut.write(buffer, 0, bytesRead);
               }
               newjis.closeEntry();
               tmpJarOut.closeEntry();
             }
             newjis.close();
             tmpJarOut.close();
            
             
             File jarFile1 = new File( egInstallDir + "lib" + fileSeparator + "eg_agent.jar" );
             // Both source jars are deleted before the rename, because renameTo onto an existing
             // destination depends on the platform; each delete result is only logged.
             boolean deleted1 = jarFile1.delete();
             writeToAgentAutoUpgradeLog( "","", "deleting eg_agent.jar file....." + deleted1 );
             
             boolean deleted2 = f.delete();
             writeToAgentAutoUpgradeLog( "","", "deleting eg_agent_old.jar file....." + deleted2 );
 
             /* Rename eg_agent_tmp.jar as eg_agent.jar */
             boolean retVal = tmpJar.renameTo(jarFile1);
             if (retVal == true) {
                 writeToAgentAutoUpgradeLog( "","", "Newly created eg_agent_tmp.jar has been renamed to eg_agent.jar");
             }             
             
         } catch (InterruptedIOException ioe) {
             writeToAgentAutoUpgradeLog( "ERROR", "ega_win2012_x64_725_1I:addICTestsToAgentJar()", ioe.toString() );
         } catch(FileNotFoundException fnf) {
             writeToAgentAutoUpgradeLog( "ERROR", "ega_win2012_x64_725_1I:addICTestsToAgentJar()", fnf.toString() );
         } catch(IOException io) {
             writeToAgentAutoUpgradeLog( "ERROR", "ega_win2012_x64_725_1I:addICTestsToAgentJar()", io.toString() );
         }
 
         return;
     }
 
     /**
      * Starts the process and returns at once, without waiting for it or reading its output; only
      * a failure to start is logged.
      */
     private void executeCommand(String[] command) {
         try {
           Runtime.getRuntime().exec(command);
         }
         catch(Exception e) {
           e.printStackTrace();
           writeToAgentAutoUpgradeLog( "ERROR", "ega_win2012_x64_725_1I:executeCommand()", e.toString() );
         }
     }
     
    public void postInstallProcessing() {
        // 1 means the current JRE stays and both JRE_new and JreUpgrade.bat are removed; 0 leaves
        // both in place.
        int keepSamePath = 0;
        String path = this.egInstallDir;
        // Trimmed copy of the install directory, passed as the script's argument: 'D:\inst\'
        // becomes 'D:\inst'.
        if(path.endsWith(fileSeparator)){
            path = path.substring(0, path.length()-1 );
        }
        
        String newJreDir = this.egInstallDir + "JRE_new";
        String version = getJDKVersion(newJreDir);
        // getJDKVersion returns null when JRE_new/bin/java prints no version line or cannot be
        // run, and that keeps the current JRE.
        if(version == null || version.length()<=0){
            keepSamePath = 1;
        }else{
            //version is ok
            if(!isValidVersion(newJreDir)){
                keepSamePath = 1;
            }else{
                //same architecture, run the JRE upgrade script
                if(isSameJRE(this.egInstallDir+"JRE", newJreDir)){
                    File jreUpgrade = new File(this.egInstallDir+"bin" +fileSeparator+"JreUpgrade.bat");
                    if(jreUpgrade.exists()){
                        executeCommand(new String[]{"cmd.exe", "/c", this.egInstallDir+"bin" +fileSeparator+"JreUpgrade.bat", path});
                        keepSamePath = 0;
                    }
                }else{
                    keepSamePath = 1;
                }
            }
        }
        
        
        if(keepSamePath==1){
            //remove JRE_new and JreUpgrade.bat
            File jreUpgrade = new File(this.egInstallDir+"bin" +fileSeparator+"JreUpgrade.bat");
            if(jreUpgrade.exists()){
                jreUpgrade.delete();
            }
            File jre_new = new File(this.egInstallDir+"JRE_new");
            if(jre_new.exists()){
                deleteDir(jre_new);
            }
        }
        
        // The helper's class file is removed whichever branch ran, and the log line is written
        // even when the file was not there.
        File aFile = new File( egInstallDir + "ega_win2012_x64_725_1I.class" );
        if (aFile.exists()) {
            aFile.delete();
        }
        writeToAgentAutoUpgradeLog( "","", "Deleted helper class ega_win2012_x64_725_1I.class" );
    }
    
    /**
     * Runs java -version from JDKPath and returns true only when a line starting with 'java
     * version' or 'openjdk version' yields a non-empty quoted value. Any exception, such as a null
     * array from executeCmd, gives false.
     */
    public boolean isValidVersion(String JDKPath){
        String version = "";
        try{
        getJDKVersion(this.egInstallDir+"jre");
        BufferedReader[] retrn=null;
        retrn = executeCmd(new String[]{JDKPath +File.separator+ "bin" + File.separator + "java", "-version"});
        String line="";
        while ((line = retrn[2].readLine()) != null) {
          if(line.startsWith("java version") || line.startsWith("openjdk version"))
          {//if the version line starts with "java version" or "openjdk version"
            int x;
            if((x = line.indexOf("\""))>-1)
            {
              version = line.substring(x+1,line.lastIndexOf("\""));
            }
          }
        }
        retrn[2].close();
        if ((version == null) || (version.length()<=0))return false;//not valid
        else return true;//valid version
        }catch(Exception ex){}  
        return false;
    }
    
    public boolean isSameJRE(String dir1, String dir2){
        String info1=getJreInfo(dir1);
        String info2=getJreInfo(dir2);
        if(info1.equalsIgnoreCase(info2))return true;//same
        return false;
    }

    /**
     * Returns '64bit' when a line of the java -version error output starts with 'Java HotSpot' or
     * 'OpenJDK' and contains '64-Bit'; otherwise it returns '32bit', including when java cannot be
     * run. Two directories without a runnable java therefore compare as the same.
     */
    public String getJreInfo(String JDKPath){
        Runtime r = null;
        Process p = null;
        BufferedReader buff = null;
        String arch = "32bit";
        try {
            r = Runtime.getRuntime();
            p = r.exec(new String[]{"cmd.exe", "/c", JDKPath + File.separator+ "bin" + File.separator + "java", "-version"});
            buff  = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String line = null;
            while ((line = buff.readLine()) != null)
            { 
                if( (line.startsWith("Java HotSpot") && line.indexOf("64-Bit") > -1) || (line.startsWith("OpenJDK") && line.indexOf("64-Bit") > -1) )
                {// if a VM line contains 64-Bit, then it is 64-bit system
                    arch = "64bit";
                    break;
                }
            }
        } catch (Exception e) {
            arch = "32bit";
        }finally{
            try{
            if (buff != null){
               buff.close();
               buff = null;
            }
            if(p!=null){

               p=null;
            }
            if(r != null){

               r=null;
            }
            }catch(Exception ex){}
         }
        return arch;
    }
    
    /**
     * java -version prints to standard error, so only reader 2 is read. The value is the text
     * between the first and last double quote of a matching line, and the last matching line wins:
     * 'openjdk version "X"' gives X. A line with a single quote makes substring throw, which
     * returns null, as does a null array from executeCmd.
     */
    public String getJDKVersion(String jreDir) {
        String version = null;
        try{
        BufferedReader[] retrn=null;
        String line="";
        retrn = executeCmd(new String[]{jreDir +File.separator+ "bin" + File.separator + "java", "-version"});
      
        while ((line = retrn[2].readLine()) != null) {
          if(line.startsWith("java version") || line.startsWith("openjdk version"))
          {//if the version line starts with "java version" or "openjdk version"
            int x;
            if((x = line.indexOf("\""))>-1)
            {
              version = line.substring(x+1,line.lastIndexOf("\""));
            }
          }
        }
        retrn[2].close();
        return version;
      }
      catch(Exception ex)
                 {
        return null;
                }
    }
    
    /**
     * Index 1 reads the process's standard output and index 2 its standard error; index 0 stays
     * null, and the whole result is null when the command cannot start.
     */
    public static BufferedReader[] executeCmd(String[] cmd) {
        Runtime r = Runtime.getRuntime();
        BufferedReader[] br = new BufferedReader[3];
        try {
            Process p = r.exec(cmd);
            br[1] = new BufferedReader(new InputStreamReader(p.getInputStream()));
            br[2] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            return(br);
        } catch (Exception e) {
            e.printStackTrace();
            return(null);
        }
    }

        /**
         * Deletes depth first, because File.delete removes only empty directories. The first
         * failed child delete stops the walk and returns false, leaving the rest in place. A plain
         * file is simply deleted.
         */
        public static boolean deleteDir(File dir) {
            
            if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (int i=0; i<children.length; i++) {
                            boolean success = deleteDir(new File(dir, children[i]));
                            if (!success) {
                                    return false;
                            }
                    }
            }
            // The directory is now empty so delete it
            return dir.delete();
    }
}
