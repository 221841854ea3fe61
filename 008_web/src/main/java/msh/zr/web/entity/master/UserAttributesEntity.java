package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A directory user synced from the directory service; text columns hold "" rather than null,
 * aliases are joined with ';' and the photo is Base64. Equality covers every column, so a sync
 * saves only changed rows.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "user_attributes")
public class UserAttributesEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(name = "domain_id", nullable = false)
    private String domainId;

    private String email;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "display_name")
    private String displayName;

    private String notes;

    @Column(name = "phone_number")
    private String phoneNumber;

    @Column(name = "mobile_number")
    private String mobileNumber;

    @Column(name = "street_address")
    private String streetAddress;

    private String city;

    @Column(name = "postal_code")
    private String postalCode;

    private String country;

    @Column(name = "job_title")
    private String jobTitle;

    private String department;

    private String company;

    @Column(name = "middle_initial")
    private String middleInitial;

    private String description;

    @Column(name = "home_phone")
    private String homePhone;

    private String pager;

    @Column(name = "fax_number")
    private String faxNumber;

    private String office;

    private String state;

    private String aliases;

    private String photo;
}
