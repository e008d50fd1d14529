/*
 * Builds the JSON token list for a subject. Each stored token becomes a GetTokenResponse in input
 * order. When the HSM service has a provider for the token's path, live device status is read and
 * added to that entry.
 */
package org.obleria.pkiapi.subject;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.ArrayList;
import java.util.List;

import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class GetTokenListResponse {
	private final Logger logger = LoggerFactory.getLogger(GetTokenListResponse.class);

	public List<GetTokenResponse> tokenList;

	public GetTokenListResponse(List<TokenDTO> tokenList) {
		this.tokenList = new ArrayList<>(tokenList.size());
		HSMService service = PKIDMContext.getHSMService();
		for (TokenDTO token : tokenList) {
			GetTokenResponse rsp = new GetTokenResponse(token);
			// A null provider means the device is not connected, so that entry carries only the
			// stored database fields.
			SmartCardHSMProvider hsm = service.getProvider(token.getPath());
			if (hsm != null) {
				rsp.updateTokenStatus(hsm.getSmartCardHSMCardService());
			}
			this.tokenList.add(rsp);
		}
	}
}
