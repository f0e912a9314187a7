/*
 * Edits installDir\lib\RunAgent.bat in place. On each line that contains -Xrs, the options
 * -XX:+UseAdaptiveGCBoundary and -XX:+UseCMSInitiatingOccupancyOnly are replaced by a space, and
 * the file is rewritten only when at least one replacement happened. readFile loads the non-empty
 * lines, replaceAll does the literal substitution and store writes the result back.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class UpdateVMJREUpgradeBatchFile {
    public UpdateVMJREUpgradeBatchFile() {}
    
    
    public void updateRunAgentBatchFile(String installDir) {
        
        // Holds a single path. The loop treats every entry the same way, and an exception on one
        // entry is printed without stopping the others.
        ArrayList batchFiles = new ArrayList();
        batchFiles.add(installDir+"\\lib\\RunAgent.bat");
        

        for (int d=0; d<batchFiles.size(); d++) {
            String batchFile = (String)batchFiles.get(d);

            try {
                    
                ArrayList content = readFile ( batchFile);
                ArrayList output = new ArrayList();
                    
                boolean writeToFile=false;
                // readFile returns null for a missing file and an empty list on a read error, so
                // either case leaves the batch file untouched.
                if(content!=null && content.size()>0){
                	
                    for (int i=0; i<content.size(); i++) {
                        String line = (String)content.get(i);

                        // A flag is removed only from a line that also has -Xrs; a line with a
                        // flag but no -Xrs is kept unchanged. Example: 'java -Xrs
                        // -XX:+UseAdaptiveGCBoundary X' becomes 'java -Xrs   X'.
                        if((line.indexOf("-Xrs")>-1) && (line.indexOf("-XX:+UseAdaptiveGCBoundary")>-1)){
                        	line = replaceAll(line, "-XX:+UseAdaptiveGCBoundary", " ");
                        	writeToFile = true;
                        }
                        if((line.indexOf("-Xrs")>-1) && (line.indexOf("-XX:+UseCMSInitiatingOccupancyOnly")>-1)){
                        	line = replaceAll(line, "-XX:+UseCMSInitiatingOccupancyOnly", " ");
                        	writeToFile = true;
                        }
                                        
                        output.add(line);
                    }
                    // readFile has already dropped empty lines, so a rewrite also removes them
                    // from the batch file.
                    if(writeToFile){
                        store(batchFile,output);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public ArrayList readFile(String filePath){

        ArrayList list = new ArrayList();

        InputStreamReader isr = null;
        BufferedReader reader = null;

        try{

                File f= new File(filePath);
                if(!f.exists()){
                        return null;
                }
                // Reads with the platform default charset, while store writes UTF-8.
                isr = new InputStreamReader(new FileInputStream(filePath));
                reader = new BufferedReader(isr);
                String line = reader.readLine();
                while (line != null) {
                        // Only truly empty lines are skipped; a line made only of spaces is kept.
                        if((!line.equals("")) && (line.length()>0)){
                                list.add(line);
                        }
                        line = reader.readLine();
                }
                if(reader!=null)
                        reader.close();
                if(isr!=null)
                        isr.close();
                return list;
                }catch(Exception e){
                        e.printStackTrace();
                }
                return new ArrayList();

    }
    
    public boolean store(String filePath, ArrayList list){

        boolean status = false;

        BufferedWriter writer = null;
        OutputStreamWriter opstrmWriter = null;

        try{
                // A null or empty list returns false before the file is opened, so the file is
                // never truncated to nothing.
                if(list==null || list.size()==0){
                        return status;
                }

                opstrmWriter = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
                writer = new BufferedWriter(opstrmWriter);

                for(int i=0; i<list.size(); i++){

                        String line = (String)list.get(i);

                        writer.write(line,0,line.length());
                        // newLine writes the platform line separator, and each line, the last one
                        // included, ends with one.
                        writer.newLine();
                }
                if(writer!=null){
                        writer.close();
                }
                status = true;
                return status;

        }catch(Exception e){
                e.printStackTrace();
        }
        return status;
    }
    
    public String replaceAll(String temp,String find,String replace)  {

        StringBuffer sb = new StringBuffer();

        int previndex=0;

        // Each pass appends the text before the first match plus the replacement, then cuts that
        // prefix and the match off temp. previndex stays 0 because temp always restarts just after
        // the last match. Example: temp 'a-Xb-Xc', find '-X', replace '_' appends 'a_', then 'b_',
        // then the tail 'c', giving 'a_b_c'.
        while(temp.indexOf(find)>-1){
                String before = temp.substring(previndex,temp.indexOf(find));
                sb.append(before+replace);
                temp = temp.substring(temp.indexOf(find)+find.length(),temp.length());
        }
        if(temp.length()>0)
                sb.append(temp);
        return sb.toString();
        
    }

    public static void main(String[] args) {
        String installDir=args[0];
      
        UpdateVMJREUpgradeBatchFile batchFileUpdater = new UpdateVMJREUpgradeBatchFile();
        batchFileUpdater.updateRunAgentBatchFile(installDir);
    }
}
