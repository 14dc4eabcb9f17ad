package calvero;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

public class fsp2bpelconvert {

	public String convert (String fsp){
		
		int strStart = 0;
		int strEnd = 0;

		String fsptext = fsp;
		String ArchModel = "";
		
		//1. Find the part(s) of the fsp where the architecture model is defined.
		strStart = fsptext.indexOf("Architecture Model");
		strEnd = fsptext.indexOf("////", strStart);
		// ArchModel starts at the first "////" after the marker; with no "////" it starts at the
		// marker, or at the top when there is no marker either.
		if (strEnd < 0) strEnd = Math.max(strStart, 0);
		ArchModel = fsptext.substring(strEnd,fsptext.length());
		// At this point ArchModel should contain all component instantiation information
		//2. Extract Components from the Architecture model definition
	
		
		StringTokenizer parser = new StringTokenizer(ArchModel);
		// print tokens containing '_' that are not part of expressions
		while (parser.hasMoreTokens())
		{
			String token = parser.nextToken();
			// A "_" at index 0 does not count, so tokens starting with "_" are skipped.
			if (token.indexOf("_")> 0)
				if ( token.indexOf("(")<0 && 
					 token.indexOf(";")<0 &&
					 token.indexOf("\\")<0)
				System.out.println(token);
					}
		
		System.out.print("<process name='marketplace' ");
		System.out.print("targetNamespace='urn:samples:testCALVERO4WS' ");
		System.out.print("xmlns:tns='urn:samples:marketplaceService' ");
		System.out.print("xmlns='http://schemas.xmlsoap.org/ws/2002/07/business-process/'>");
		System.out.println("");
		System.out.println("<sequence name='Agreed'>");
		
		System.out.println("</sequence>");
		System.out.println("");
		System.out.println("</process>");
		
		// The BPEL skeleton goes only to standard output; the returned string is always empty.
		return "";
	}
	
	public static void main(String[] args) {
		// instantiate the Converter 
		
		String Filename = "C:\\Imperial\\Code\\ltsa2.3\\samples\\presentation\\example1.lts";
		if (args.length > 0) Filename = args[0];
		String fsp = "";
		String record = "";
		
		
		try {
		FileReader fr = new FileReader(Filename);
		BufferedReader br = new BufferedReader(fr);
		
		
		while((record = br.readLine()) != null)     
		{ 
			// readLine strips line ends, so "\n" is added back to keep the line structure.
			fsp += record;
			fsp += "\n";
		}
		br.close();
		
		fsp2bpelconvert fspconvert = new fsp2bpelconvert();
		fspconvert.convert(fsp);
		
		
		
		}catch (Exception E){
			E.printStackTrace();
		}

	}

}
