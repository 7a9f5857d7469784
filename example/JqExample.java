import com.draberia.jq.ImmutableJqLibrary;
import com.draberia.jq.ImmutableJqRequest;
import com.draberia.jq.JqResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Runs the jq filter given as the first argument over the JSON read from standard input.
 */
public class JqExample {
    /**
     * Reads all of standard input before filtering. args[0] must hold the filter, or the array
     * access throws.
     */
    public static void main(String[] args) throws IOException {
        JqResponse response = ImmutableJqRequest.builder()
                .lib(ImmutableJqLibrary.of())
                .filter(args[0])
                .input(new String(System.in.readAllBytes(), StandardCharsets.UTF_8))
                .build()
                .execute();
        // Results are printed even when errors occurred. Exit status 1 means at least one error.
        System.out.println(response.getOutput());
        response.getErrors().forEach(System.err::println);
        if (response.hasErrors()) {
            System.exit(1);
        }
    }
}
