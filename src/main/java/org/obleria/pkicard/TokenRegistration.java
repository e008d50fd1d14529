/*
 * Implements the process that records an online HSM as a token of the request's recipient.
 * validateCreation checks the recipient and completes the new DTO; the form's single required
 * field, the HSM path, is read from and written into the JSON content. In state new, save writes
 * state and content to the database, and register runs on a card action thread, reads the device
 * id and, in one transaction, inserts the token row and marks the request registered, after which
 * no action is offered.
 */
package org.obleria.pkicard;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.time.Instant;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.form.Section;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ActionList;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestCreationValidator;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The process that registers the HSM at a path as a token of the recipient */
public class TokenRegistration extends ServiceRequest implements ServiceRequestCreationValidator, ServiceRequestForm, ActionList {
	private final Logger logger = LoggerFactory.getLogger(TokenRegistration.class);

	public static final String PROCESS = "TokenRegistration";
	public static final String STATE_NEW = "new";
	public static final String STATE_REGISTERED = "registered";
	public static final String PATH = "path";

	public TokenRegistration(ServiceRequestDTO dto) {
		super(dto);
	}

	@Override
	public boolean validateCreation() {
		// The recipient is looked up only when an id is given; a null id, an unknown id or a
		// subject type without a registered factory all refuse creation with the reason left in
		// the state.
		SubjectDTO recipient = dto.getRecipientId() == null ? null
				: PKIDMContext.getJDBI().withExtension(SubjectDAO.class, dao -> dao.getSubject(dto.getRecipientId()));
		if (recipient == null || !PKIDMContext.getSubjectFactoryRegistry().isSupported(recipient)) {
			dto.setState("Recipient " + dto.getRecipientId() + " is not a known subject");
			return false;
		}
		// An originator sent with the request is kept; otherwise it falls back to the user given
		// to setUserId.
		if (dto.getOriginatorId() == null)
			dto.setOriginatorId(userId);
		dto.setTitle("Token registration");
		dto.setState(STATE_NEW);
		dto.setContent(content.toString());
		return true;
	}

	@Override
	public Form getForm() {
		// path() gives a missing node for an absent key, whose asText is the empty string, so a
		// request without a path fails the required check.
		return new Form(new Section("Token", new Section.Field(PATH, "Path of the HSM", true, content.path(PATH).asText())));
	}

	@Override
	public boolean processForm(JSONAction action) {
		// Only args named like a form field are copied into content; others are ignored. Validity
		// is judged on a newly built form reading the updated content, so args {"path":""} leave
		// an empty value and the result is false.
		for (Section section : getForm().getSections()) {
			for (Section.Field field : section.fields) {
				if (action.args.containsKey(field.name))
					content.set(field.name, action.args.get(field.name));
			}
		}
		return getForm().isValid();
	}

	@Override
	public List<String> getActionList() {
		return STATE_NEW.equals(dto.getState()) ? List.of("save", "register") : List.of();
	}

	@Override
	public ServiceRequestAction getActionFor(JSONAction action) {
		// Unlisted actions give null, so once the state is registered no action is possible.
		if (!getActionList().contains(action.action))
			return null;
		if (action.action.equals("save"))
			return () -> {
				PKIDMContext.getJDBI().useExtension(ServiceRequestDAO.class, dao -> store(dao));
				return new JSONActionResult(ServiceRequestActionStates.COMPLETED, "Service request saved");
			};
		return new ServiceRequestCardAction(this::register);
	}

	private void store(ServiceRequestDAO dao) {
		dto.setContent(content.toString());
		dao.update(dto);
	}

	private JSONActionResult register() {
		String path = content.path(PATH).asText();
		SmartCardHSMProvider hsm = PKIDMContext.getHSMService().getProvider(path);
		if (hsm == null) {
			logger.error("No HSM online at " + path);
			return new JSONActionResult(ServiceRequestActionStates.FAILED, "No HSM online at " + path);
		}
		String deviceId = hsm.getSmartCardHSMCardService().getDeviceId().toString();
		content.put("deviceId", deviceId);
		// The token insert and the request update share one transaction, so both are stored or
		// neither; store also writes the deviceId just put into content.
		PKIDMContext.getJDBI().useTransaction((Handle handle) -> {
			handle.attach(TokenDAO.class).create(dto.getRecipientId(), path, Instant.now(), dto.getId());
			dto.setState(STATE_REGISTERED);
			store(handle.attach(ServiceRequestDAO.class));
		});
		return new JSONActionResult(ServiceRequestActionStates.COMPLETED, "Token " + deviceId + " registered");
	}
}
